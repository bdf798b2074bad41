/*
 * Open class that holds nothing but a display text.
 */
package com.evreno.custom.effects

open class CustomEffectItem(val text: String)
