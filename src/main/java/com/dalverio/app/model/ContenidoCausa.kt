/*
 * Holds all the text and figures for the cause screen in one immutable data class, with a default
 * for every field so that constructing it with no arguments gives complete content. The fields
 * fall into groups: screen titles and history paragraphs, three statistics each made of a value, a
 * label and a progress fraction, foundation details, a disclaimer, a local impact block, and the
 * share button label and message. As a data class, it gets equals, hashCode, toString and copy
 * from its constructor properties, so a variant can be built with copy by overriding only the
 * fields that change.
 */
package com.dalverio.app.model

/**
 * Each statistic pairs a display string with a Float progress fraction that is set separately from
 * it. For example, "1 de 8" matches 1 / 8 = 0.125f, and "40%" matches 0.40f. The class does not
 * check that a value and its progress agree, or that progress lies within 0..1. The id defaults to
 * a fixed key, so every instance built without an explicit id shares it.
 */
data class ContenidoCausa(
    val id: String = "causa_principal",

    // Textos de la pantalla La Causa
    val screenTitle: String = "La causa",
    val title: String = "Una causa detrás de cada cita",
    val bannerSubtitle: String = "En colaboración con Fundación Cree en Ti • Revisa la causa",
    val subtitle: String = "En colaboración con Fundación Cree en Ti",
    val historyTextPart1: String = "Soy una mujer en tecnología que decidió usar lo que sabe hacer para ayudar a su comunidad. Dalverio nace en Playa del Carmen con una idea simple: que encontrar al médico correcto sea fácil, y que cada cita agendada aquí ayude a sostener algo más grande que una app.",
    val historyTextPart2: String = "Por eso colaboramos con Fundación Cree en Ti, dedicada a acompañar a mujeres con cáncer de mama en su proceso — pero nuestra misión va más allá de una sola causa: es apoyar a Playa del Carmen completa, visibilizando a los médicos y especialistas que ya están aquí, cuidando a nuestra comunidad todos los días.",

    // Estadísticas
    val stat1Value: String = "1 de 8",
    val stat1Label: String = "mujeres tendrá cáncer de mama en algún momento de su vida.",
    val stat1Progress: Float = 0.125f,
    val stat2Value: String = "40%",
    val stat2Label: String = "La detección temprana puede reducir hasta 40% la mortalidad por esta enfermedad.",
    val stat2Progress: Float = 0.40f,
    val stat3Value: String = "",
    val stat3Label: String = "",
    val stat3Progress: Float = 0f,

    // Fundación
    val foundationName: String = "Fundación Cree en Ti",
    val foundationMission: String = "Fundación Cree en Ti ofrece acompañamiento y orientación a mujeres durante su proceso.",

    // Descargo de responsabilidad
    val medicalDisclaimer: String = "Dalverio no ofrece diagnóstico ni servicios médicos oncológicos — nuestro papel es visibilizar la causa y facilitar que más personas encuentren atención médica a tiempo.",

    // Bloque de impacto local
    val impactTitle: String = "Lo que esto significa para Playa del Carmen",
    val impactText: String = "Quintana Roo vive hoy una crisis de turismo tradicional. Creemos que nuestros médicos y clínicas son parte de la respuesta: al conectar a Playa del Carmen con visitantes de todo el mundo que buscan atención médica de calidad, no solo apoyamos la salud local, apoyamos también una nueva forma de traer turismo a nuestra ciudad.",

    // Botón de compartir
    val shareButtonLabel: String = "Compartir",

    // Mensaje pre-escrito para compartir
    val shareMessage: String = "Te comparto MiDoc Playa: una app con causa que conecta a Playa del Carmen con médicos locales y visibiliza a Fundación Cree en Ti. Conócela: https://app.example/"
)
