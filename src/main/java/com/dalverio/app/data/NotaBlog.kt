/*
 * Immutable value holding a string id and four integer fields.
 */
package com.dalverio.app.data

data class NotaBlog(val id: String, val cuando: Int, val titulo: Int, val resumen: Int, val cuerpo: Int)
