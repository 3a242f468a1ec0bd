/*
 * Lists five states in a fixed order.
 */
package com.fensanex.hassan.lastzonebd

enum class St { IDLE, DOWNLOADING, READY, INSTALLING, ERROR }
