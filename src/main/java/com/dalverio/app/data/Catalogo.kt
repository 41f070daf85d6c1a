/*
 * Holds a fixed catalog of eleven categories, each tied by its `grupo` string to one of four
 * groups, and answers lookups over it. `porId` is the single lookup that `esConsulta` and
 * `tipoDesde` build on to read a category's `tipoFicha`, while `categoriasDe` filters by group in
 * catalog order. `idDesdeNombre` turns free text into a catalog id and always returns a valid id,
 * falling back to "medicos", so its result can be passed straight to `porId`.
 */
package com.dalverio.app.data

/** Catálogo de categorías y grupos de la app. */
object Catalogo {

    /**
     * One of the only two card types; every category's `tipoFicha` is one of these two constants.
     */
    const val TIPO_CONSULTA = "consulta"
    /**
     * The default card type, used by `tipoDesde` when neither a valid stored type nor a known
     * category is available.
     */
    const val TIPO_CITA = "cita"

    /** Las categorías del catálogo, en orden. */
    val categorias: List<CategoriaCatalogo> = listOf(
        CategoriaCatalogo(
            id = "medicos",
            nombre = "Médicos",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "MedicalServices",
            etiquetas = listOf(
                "Medicina general", "Traumatología", "Cardiología", "Ginecología",
                "Dermatología", "Nutrición", "Ortopedia", "Medicina interna"
            )
        ),
        CategoriaCatalogo(
            id = "ginecologia",
            nombre = "Ginecología",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "PregnantWoman",
            etiquetas = listOf("Ginecología", "Obstetricia", "Control prenatal", "Colposcopía")
        ),
        CategoriaCatalogo(
            id = "dentistas",
            nombre = "Dentistas",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "SentimentSatisfied",
            etiquetas = listOf(
                "Odontología general", "Ortodoncia", "Implantes", "Endodoncia", "Estética dental"
            )
        ),
        CategoriaCatalogo(
            id = "pediatras",
            nombre = "Pediatras",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "ChildCare",
            etiquetas = listOf("Pediatría", "Neonatología", "Vacunas", "Control de niño sano")
        ),
        CategoriaCatalogo(
            id = "psicologos",
            nombre = "Psicólogos",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "Psychology",
            etiquetas = listOf(
                "Terapia individual", "Terapia de pareja", "Psicología infantil", "Ansiedad y estrés"
            )
        ),
        CategoriaCatalogo(
            id = "veterinarios",
            nombre = "Veterinarios",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "Pets",
            etiquetas = listOf("Consulta general", "Cirugía", "Vacunas", "Urgencias animales")
        ),
        CategoriaCatalogo(
            id = "enfermeras",
            nombre = "Enfermeras",
            grupo = "citas",
            tipoFicha = TIPO_CITA,
            icono = "Healing",
            etiquetas = listOf(
                "Curaciones", "Inyectables", "Cuidados a domicilio", "Toma de signos"
            )
        ),
        CategoriaCatalogo(
            id = "laboratorios",
            nombre = "Laboratorios",
            grupo = "laboratorios",
            tipoFicha = TIPO_CONSULTA,
            icono = "Biotech",
            etiquetas = listOf(
                "Análisis clínicos", "Imagen", "COVID y pruebas rápidas", "Perfiles de rutina"
            )
        ),
        CategoriaCatalogo(
            id = "farmacias",
            nombre = "Farmacias",
            grupo = "farmacias",
            tipoFicha = TIPO_CONSULTA,
            icono = "LocalPharmacy",
            etiquetas = listOf("Medicamentos", "Inyectables", "Curaciones", "Material de curación")
        ),
        CategoriaCatalogo(
            id = "hospitales",
            nombre = "Hospitales y clínicas",
            grupo = "apoyo",
            tipoFicha = TIPO_CONSULTA,
            icono = "LocalHospital",
            etiquetas = listOf("Urgencias", "Hospitalización", "Cirugía", "Consultorios")
        ),
        CategoriaCatalogo(
            id = "uniformes",
            nombre = "Uniformes e insumos",
            grupo = "apoyo",
            tipoFicha = TIPO_CONSULTA,
            icono = "Storefront",
            etiquetas = listOf("Uniformes", "Insumos", "Equipo médico", "Calzado clínico")
        )
    )

    /** Los grupos del catálogo, en orden. */
    val grupos: List<GrupoCatalogo> = listOf(
        GrupoCatalogo("citas", "Citas médicas", "Especialistas para agendar."),
        GrupoCatalogo("laboratorios", "Laboratorios", "Estudios y análisis. Pregunta por el chat."),
        GrupoCatalogo("farmacias", "Farmacias", "Medicamentos y preguntas al mostrador."),
        GrupoCatalogo("apoyo", "Apoyo médico", "Hospitales, clínicas y tiendas de uniformes.")
    )

    /** La categoría con ese id, o null si no existe. */
    fun porId(id: String?): CategoriaCatalogo? = categorias.find { it.id == id }

    /** Las categorías de un grupo, en orden. */
    fun categoriasDe(grupo: String): List<CategoriaCatalogo> =
        categorias.filter { it.grupo == grupo }

    /** ¿Esa categoría se ve como una ficha de consulta? */
    fun esConsulta(categoryId: String?): Boolean =
        porId(categoryId)?.tipoFicha == TIPO_CONSULTA

    /** Convierte una categoría que llegó como texto al id del catálogo.
     *  Busca por id o nombre exacto; si no, reconoce el nombre aunque venga
     *  escrito distinto ("Médico general", "Dentista", etc.); y si no reconoce
     *  nada, se queda en "medicos". */
    fun idDesdeNombre(valor: String?): String {
        // Null becomes an empty string after trimming, so null, empty and whitespace-only input
        // all take the same early return below.
        val dato = valor?.trim().orEmpty()
        // Blank input cannot match any id or name, so it goes straight to the default category.
        if (dato.isBlank()) return "medicos"
        // Coincidencia exacta con un id o con el nombre del catálogo.
        categorias.find { it.id.equals(dato, true) || it.nombre.equals(dato, true) }
            ?.let { return it.id }
        // Lowercased so the substring checks below ignore case; accents are not removed, so each
        // keyword is written to match both accented and plain spellings where needed.
        val t = dato.lowercase()
        // Branches are tried top to bottom and the first match wins. For example, "Enfermería de
        // hospital" contains both "enferm" and "hospital", but the "enferm" branch comes first, so
        // it maps to "enfermeras".
        return when {
            // Matching on a word stem catches variants: "Médico ginecólogo" contains "ginecolog"
            // and maps to "ginecologia".
            t.contains("ginecolog") || t.contains("obstetric") -> "ginecologia"
            t.contains("dentist") || t.contains("odont") -> "dentistas"
            t.contains("psico") -> "psicologos"
            t.contains("pediatr") -> "pediatras"
            t.contains("veterin") -> "veterinarios"
            t.contains("enferm") -> "enfermeras"
            t.contains("laborator") -> "laboratorios"
            t.contains("farmac") -> "farmacias"
            t.contains("uniforme") || t.contains("insumo") -> "uniformes"
            // Both "clínica" and "clinica" are listed because the text is only lowercased, not
            // stripped of accents; "ambul" catches words such as "Ambulancias".
            t.contains("hospital") || t.contains("clínica") || t.contains("clinica") || t.contains("ambul") -> "hospitales"
            else -> "medicos"
        }
    }

    /** El tipo de ficha: el guardado si es válido; si no, el de la
     *  categoría (o cita si no hay categoría). */
    fun tipoDesde(categoryId: String?, tipoGuardado: String?): String =
        when (tipoGuardado) {
            // A stored type wins only when it equals one of the two constants exactly; "Cita" with
            // a capital letter is not matched and falls to the category's type. For example,
            // tipoDesde("laboratorios", null) gives "consulta", and tipoDesde(null, "x") gives
            // "cita" because `porId(null)` finds no category.
            TIPO_CONSULTA, TIPO_CITA -> tipoGuardado
            else -> porId(categoryId)?.tipoFicha ?: TIPO_CITA
        }
}
