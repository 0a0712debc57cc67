/*
 * Builds styled Android views in code, with every size passed through dp so that spacing scales
 * with screen density. header assembles a horizontal bar from an optional logo, a weighted title
 * and an optional settings control, and that control is an ordinary Button restyled by button in
 * its secondary form. button works on a view the caller already created and returns that same
 * view, so it can be chained inside addView. The color fields give callers the palette used for
 * titles, secondary text and the accent.
 */
package kr.selverix.bankrelay

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Small shared design helpers. */
object RelayVisual {
    /**
     * Adds 0.5 before truncating, so the result rounds to nearest: 48 dp at density 2.75 gives
     * 132.5, which becomes 132, and 1 dp at density 1.5 gives 2.
     */
    fun dp(context: Context, value: Int): Int =
        (value * context.resources.displayMetrics.density + .5f).toInt()

    fun canvas(): GradientDrawable = GradientDrawable(
        GradientDrawable.Orientation.TOP_BOTTOM,
        intArrayOf(Color.parseColor("#FFE4EE"), Color.parseColor("#FBF8FA"))
    )

    fun button(view: Button, primary: Boolean = true): Button = view.apply {
        textSize = 16f
        isAllCaps = false
        // TextView's minHeight and View's minimumHeight are separate properties, and both are set
        // so the button is at least 48 dp tall.
        minHeight = dp(view.context, 48)
        minimumHeight = dp(view.context, 48)
        minWidth = dp(view.context, 64)
        setPadding(dp(view.context, 20), dp(view.context, 12),
            dp(view.context, 20), dp(view.context, 12))
        setTextColor(if (primary) Color.WHITE else Color.parseColor("#C2416A"))
        typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // Clearing the tint keeps a theme tint from recoloring the gradient or white background
        // assigned next.
        backgroundTintList = null
        background = if (primary) {
            GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                intArrayOf(Color.parseColor("#EF779E"), Color.parseColor("#EE9162")))
                .also { it.cornerRadius = dp(view.context, 24).toFloat() }
        } else {
            GradientDrawable().also {
                it.setColor(Color.WHITE)
                it.cornerRadius = dp(view.context, 24).toFloat()
                it.setStroke(dp(view.context, 1), Color.parseColor("#F8CFD9"))
            }
        }
        // Only primary buttons get a text shadow, under their white text.
        if (primary) setShadowLayer(2f, 0f, 1f, Color.parseColor("#96304B"))
    }

    val text = Color.parseColor("#2B2320")
    val sub = Color.parseColor("#6F6461")
    val accent = Color.parseColor("#C2416A")

    fun header(context: Context, settings: (() -> Unit)? = null,
               showBrand: Boolean = true) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(context, 16), dp(context, 8), dp(context, 16), dp(context, 8))
        if (showBrand) {
            addView(ImageView(context).apply {
                setImageResource(R.drawable.selverix_original_icon)
                contentDescription = "다온 로고"
                scaleType = ImageView.ScaleType.FIT_CENTER
            }, LinearLayout.LayoutParams(dp(context, 32), dp(context, 32)))
        }
        addView(TextView(context).apply {
            // With showBrand false the title is empty but still takes the weighted width, which
            // keeps the settings button at the right edge.
            text = if (showBrand) "다온" else ""
            textSize = 18f; setTextColor(RelayVisual.accent); setTypeface(null, Typeface.BOLD)
            setPadding(dp(context, 8), 0, 0, 0)
        }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // The settings button appears only when a callback is given, as a 48 dp tall secondary
        // button.
        settings?.let { onSettings ->
            addView(button(Button(context), false).apply {
                text = "설정"
                contentDescription = "연결 설정 열기"
                setOnClickListener { onSettings() }
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(context, 48)))
        }
    }
}
