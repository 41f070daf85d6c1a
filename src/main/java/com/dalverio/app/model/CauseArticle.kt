/*
 * Value holder for one article; foundationName and readTime have defaults, all other fields are
 * required.
 */
package com.dalverio.app.model

data class CauseArticle(
    val id: String,
    val title: String,
    val subtitle: String,
    val foundationName: String = "Fundación Cree en Ti",
    val readTime: String = "3 min de lectura",
    val storyBlocks: List<String>,
    val stats: List<Pair<String, String>>
)
