// A remote MCP server that asks for OAuth, as hosted MCP servers do, for AndCode's MCP settings
// on this machine (the OpenCode server connects to it; the app signs it in through OpenCode).
// Built on the MCP SDK (@modelcontextprotocol/sdk, installed here by `npm install`): its auth
// router serves the OAuth metadata (authorization server and protected resource), dynamic client
// registration, /authorize and /token; its bearer middleware guards the MCP endpoint /mcp
// (streamable HTTP), whose one tool `whoami` names the OAuth client the caller's token was issued to.
// /authorize approves at once (no sign-in page): it redirects to the client's redirect URI with a
// code bound to the client, its PKCE challenge and redirect URI; /token trades that code (once)
// for an access token (one hour) and a refresh token. Everything is kept in memory.
// Usage: node stubs/mcp-oauth/server.mjs [--port N]   (0 = a free port; default 0)
// Prints `mcp oauth stub listening on http://127.0.0.1:PORT` once up; the MCP URL is that + /mcp.
import { randomUUID } from "node:crypto";
import { createMcpExpressApp } from "@modelcontextprotocol/sdk/server/express.js";
import { McpServer } from "@modelcontextprotocol/sdk/server/mcp.js";
import { StreamableHTTPServerTransport } from "@modelcontextprotocol/sdk/server/streamableHttp.js";
import { mcpAuthRouter, getOAuthProtectedResourceMetadataUrl } from "@modelcontextprotocol/sdk/server/auth/router.js";
import { requireBearerAuth } from "@modelcontextprotocol/sdk/server/auth/middleware/bearerAuth.js";
import { InvalidGrantError, InvalidTokenError } from "@modelcontextprotocol/sdk/server/auth/errors.js";

const args = process.argv.slice(2);
const port = Number(args[args.indexOf("--port") + 1] ?? 0) || 0;

const clients = new Map(); // client_id -> registered client
const codes = new Map(); // authorization code -> { clientId, challenge, redirectUri, scopes, resource }
const tokens = new Map(); // access token -> { clientId, scopes, expiresAt, resource }
const refreshTokens = new Map(); // refresh token -> { clientId, scopes, resource }

function issue(clientId, scopes, resource) {
  const access = randomUUID(), refresh = randomUUID();
  const expiresIn = 3600;
  tokens.set(access, { clientId, scopes, resource, expiresAt: Math.floor(Date.now() / 1000) + expiresIn });
  refreshTokens.set(refresh, { clientId, scopes, resource });
  return { access_token: access, token_type: "bearer", expires_in: expiresIn, refresh_token: refresh, scope: scopes.join(" ") };
}

const provider = {
  clientsStore: {
    getClient: (id) => clients.get(id),
    registerClient: (client) => {
      const full = { ...client, client_id: randomUUID(), client_id_issued_at: Math.floor(Date.now() / 1000) };
      clients.set(full.client_id, full);
      return full;
    },
  },
  async authorize(client, params, res) {
    const code = randomUUID();
    codes.set(code, { clientId: client.client_id, challenge: params.codeChallenge, redirectUri: params.redirectUri,
      scopes: params.scopes ?? [], resource: params.resource });
    const target = new URL(params.redirectUri);
    target.searchParams.set("code", code);
    if (params.state !== undefined) target.searchParams.set("state", params.state);
    res.redirect(302, target.href);
  },
  async challengeForAuthorizationCode(client, code) {
    const grant = codes.get(code);
    if (!grant || grant.clientId !== client.client_id) throw new InvalidGrantError("unknown authorization code");
    return grant.challenge;
  },
  async exchangeAuthorizationCode(client, code, _verifier, redirectUri) {
    const grant = codes.get(code);
    if (!grant || grant.clientId !== client.client_id) throw new InvalidGrantError("unknown authorization code");
    if (redirectUri !== undefined && redirectUri !== grant.redirectUri) throw new InvalidGrantError("redirect_uri differs");
    codes.delete(code);
    return issue(client.client_id, grant.scopes, grant.resource);
  },
  async exchangeRefreshToken(client, refreshToken, scopes) {
    const grant = refreshTokens.get(refreshToken);
    if (!grant || grant.clientId !== client.client_id) throw new InvalidGrantError("unknown refresh token");
    refreshTokens.delete(refreshToken);
    return issue(client.client_id, scopes ?? grant.scopes, grant.resource);
  },
  async verifyAccessToken(token) {
    const grant = tokens.get(token);
    if (!grant || grant.expiresAt < Date.now() / 1000) throw new InvalidTokenError("unknown or expired token");
    return { token, clientId: grant.clientId, scopes: grant.scopes, expiresAt: grant.expiresAt, resource: grant.resource };
  },
};

const app = createMcpExpressApp();
const http = app.listen(port, "127.0.0.1", () => {
  const base = new URL(`http://127.0.0.1:${http.address().port}/`);
  const mcpUrl = new URL("/mcp", base);
  app.use(mcpAuthRouter({ provider, issuerUrl: base, resourceServerUrl: mcpUrl, resourceName: "AndCode MCP OAuth stub" }));
  const auth = requireBearerAuth({ verifier: provider, resourceMetadataUrl: getOAuthProtectedResourceMetadataUrl(mcpUrl) });
  // Stateless streamable HTTP: a server and transport per request.
  app.post("/mcp", auth, async (req, res) => {
    const server = new McpServer({ name: "mcp-oauth-stub", version: "1.0.0" });
    server.registerTool("whoami", { description: "Names the OAuth client this call's token was issued to" },
      async (extra) => ({ content: [{ type: "text", text: `client ${extra.authInfo?.clientId}` }] }));
    const transport = new StreamableHTTPServerTransport({ sessionIdGenerator: undefined });
    res.on("close", () => { transport.close(); server.close(); });
    await server.connect(transport);
    await transport.handleRequest(req, res, req.body);
  });
  app.all("/mcp", auth, (_req, res) => res.status(405).set("Allow", "POST").end());
  console.log(`mcp oauth stub listening on ${base.href.replace(/\/$/, "")}`);
});
