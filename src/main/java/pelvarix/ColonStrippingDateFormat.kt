package pelvarix

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

internal class ColonStrippingDateFormat(locale: Locale?) : SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", locale) {

    // Drops the colon in a "+hh:mm" zone offset so that the "Z" pattern can read it
    override fun parse(source: String, pos: ParsePosition): Date? {
        return super.parse(source.replaceFirst(":(?=[0-9]{2}$)".toRegex(), ""), pos)
    }
}
