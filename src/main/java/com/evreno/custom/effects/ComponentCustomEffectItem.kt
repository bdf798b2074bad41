/*
 * Keeps one effect parameter as a 0..100 percent of its minValue..maxValue range. A slider sets it
 * through setValuePercent, and valueForFmod maps it back to the real range, alongside the property
 * index it targets.
 */
package com.evreno.custom.effects

class ComponentCustomEffectItem constructor(
    text: String,
    private var maxValue: Float,
    private var minValue: Float,
    initialValue: Float,
    private val propertyIndex: Int
) :
    CustomEffectItem(text) {
    var value: Float

    fun setValuePercent(valuePercent: Float) {
        value = valuePercent
    }

    /**
     * Inverse of the init mapping: with range 0..20 and value 25, this gives
     * (25-0)*(20-0)/(100-0)+0 = 5.
     */
    val valueForFmod: Float
        get() = scaleConvert(100F, 0F, value, maxValue, minValue)

    val filterPropertyIndex: Int
        get() = propertyIndex

    private fun scaleConvert(
        oldMaxValue: Float,
        oldMinValue: Float,
        value: Float,
        newMaxValue: Float,
        newMinValue: Float
    ): Float {
        // A linear map; the old range must be non-empty, since equal bounds make this a float
        // division by zero, giving NaN or infinity.
        return (value - oldMinValue) * (newMaxValue - newMinValue) / (oldMaxValue - oldMinValue) + newMinValue
    }

    init {
        // Stores value as a percent of minValue..maxValue; e.g. range 0..20 with initialValue 5
        // gives 25.
        value = scaleConvert(maxValue, minValue, initialValue, 100f, 0f)
    }
}
