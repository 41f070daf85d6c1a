package com.dalverio.app.data.pagos

/** Estado de la membresía del médico, tal como lo resuelve [MembresiaLogica.resumen]. */
enum class EstadoMembresia { ACTIVA, VENCE_PRONTO, PENDIENTE, FUNDADOR_SIN_PAGOS, SIN_PAGO, VENCIDA }
