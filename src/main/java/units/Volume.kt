/*
 * Extensions that turn Int or Double liter amounts into VolumeValue.
 */
package units

fun Double.liters(): VolumeValue {
    return VolumeValue.fromLiters(this)
}

fun Int.liters(): VolumeValue {
    return this.toDouble().liters()
}
