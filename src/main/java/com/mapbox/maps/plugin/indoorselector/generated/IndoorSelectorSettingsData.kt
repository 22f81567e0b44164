package com.mapbox.maps.plugin.indoorselector.generated

import android.os.Parcel
import android.os.Parcelable

/**
 * Constructor of indoor selector settings data.
 *
 * @param enabled Sets the visibility of the indoor selector
 * @param position Sets the position of the indoor selector
 * @property marginLeft Sets the left margin for the indoor selector.
 * @property marginTop Sets the top margin for the indoor selector.
 * @property marginRight Sets the right margin for the indoor selector.
 * @property marginBottom Sets the bottom margin for the indoor selector.
 */
internal data class IndoorSelectorSettingsData(
  var enabled: Boolean,
  var position: Int,
  var marginLeft: Float,
  var marginTop: Float,
  var marginRight: Float,
  var marginBottom: Float
) : Parcelable {

  /**
   * Zero: no field holds a file descriptor.
   */
  override fun describeContents(): Int {
    return 0
  }

  /**
   * Field order is the wire format; createFromParcel must read the same types in the same order.
   */
  override fun writeToParcel(out: Parcel, flags: Int) {
    // enabled travels as an int; any nonzero value reads back as true.
    out.writeInt(if (enabled) 1 else 0)
    out.writeInt(position)
    out.writeFloat(marginLeft)
    out.writeFloat(marginTop)
    out.writeFloat(marginRight)
    out.writeFloat(marginBottom)
  }

  class Creator : Parcelable.Creator<IndoorSelectorSettingsData> {
    override fun createFromParcel(parcel: Parcel): IndoorSelectorSettingsData {
      return IndoorSelectorSettingsData(
        enabled = parcel.readInt() != 0,
        position = parcel.readInt(),
        marginLeft = parcel.readFloat(),
        marginTop = parcel.readFloat(),
        marginRight = parcel.readFloat(),
        marginBottom = parcel.readFloat()
      )
    }

    override fun newArray(size: Int): Array<IndoorSelectorSettingsData?> = arrayOfNulls(size)
  }

  companion object {
    @JvmField
    val CREATOR : Parcelable.Creator<IndoorSelectorSettingsData> = IndoorSelectorSettingsData.Creator()
  }
}
