/*
 * The legal documents the settings' legal page lists; each opens at route
 * settings-legal-document/{name}.
 */
package app.settings2

enum class LegalDocument { PRIVACY_POLICY, TERMS_OF_USE, THIRD_PARTY_SERVICES, OSS_LICENSES, NOTICE_AGGREGATE, TRADEMARKS, AUTH_DATA_FLOW }
