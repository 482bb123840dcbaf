package com.synerel.two_d_admin

/**
 * Every backend URL starts from this setting: the "backend.url" system property when it is set
 * (tests and the start command point it at the stand-in on this machine), else the backend host.
 */
val BACKEND_URL: String = System.getProperty("backend.url") ?: "https://backend-host.example/backend/"
