/*
 * The application object that the code casts its context to. It creates the app's services on
 * start; each part of the app adds what its files call here as it joins the build.
 */
package com.dalvaro.andcode

import android.app.Application

class AndCodeApplication : Application()
