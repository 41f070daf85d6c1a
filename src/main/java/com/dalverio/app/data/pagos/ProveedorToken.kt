package com.dalverio.app.data.pagos

/**
 * Fuente del Firebase ID token del médico autenticado.
 */
interface ProveedorToken {
    /**
     * Obtiene un ID token. Devuelve `null` si no hay sesión real: usuario nulo, sesión anónima,
     * o fallo al obtener el token que no sea de red.
     *
     * Con `forzarRefresco` en `true` se salta el token cacheado y se pide uno nuevo.
     */
    suspend fun token(forzarRefresco: Boolean): String?
}
