package com.valmevan.app.net

import kotlinx.coroutines.TimeoutCancellationException

/** Convierte errores comunes en mensajes útiles para el usuario. */
fun friendlyError(e: Throwable): String = when {
    e is TimeoutCancellationException ->
        "Sin respuesta del servidor. Revisa la conexión a internet."
    // Matches a substring in any letter case, so every error whose message contains this phrase
    // gets this text.
    e.message?.contains("Permission denied", ignoreCase = true) == true ->
        "Acceso denegado: código incorrecto, sesión expirada, operador ya vinculado o reglas de Firebase sin publicar."
    else -> e.message ?: "Error desconocido"
}
