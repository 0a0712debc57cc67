/*
 * Builds styled status text in which a leading marker shows confirmed as true, false or unknown
 * (null), with only the marker coloured and bold. rows joins several such lines with newlines.
 */
package kr.selverix.bankrelay

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan

object SettingGlyph {
    fun text(label: String, confirmed: Boolean?): CharSequence {
        val marker = when (confirmed) {
            true -> "✓"
            false -> "✕"
            null -> "—"
        }
        return SpannableString("$marker $label").apply {
            // Span 0..1 covers just the marker, since each marker is a single UTF-16 char.
            setSpan(
                ForegroundColorSpan(
                    when (confirmed) {
                        true -> 0xFF1F8A4C.toInt()
                        false -> 0xFFD92D20.toInt()
                        null -> 0xFF6F6461.toInt()
                    },
                ),
                0,
                1,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
            )
            setSpan(StyleSpan(Typeface.BOLD), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    fun rows(rows: List<SettingStatusRow>): CharSequence {
        val builder = SpannableStringBuilder()
        rows.forEachIndexed { index, row ->
            if (index > 0) builder.append("\n")
            // Each line reads "marker label · detail", and its marker span stays on that line's
            // first character.
            builder.append(text("${row.label} · ${row.detail}", row.confirmed))
        }
        return builder
    }
}
