package com.dranotia.visitor

import android.app.Activity
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

/** A notice shown as a strip at the top of the current activity for a few seconds. */
internal object PwNoticeBanner {
    private const val VISIBLE_MILLIS = 5_000L

    fun show(
        activity: Activity,
        message: PwVisitorMessage,
        style: PwEngagementStyle?,
        onClick: (PwVisitorMessage) -> Unit,
    ) {
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        val density = activity.resources.displayMetrics.density
        val banner = TextView(activity).apply {
            text = message.payload?.title?.takeIf { it.isNotBlank() } ?: message.content
            maxLines = 2
            setTextColor(style?.noticeTextColor ?: Color.WHITE)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
            val padding = (14 * density).toInt()
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(style?.noticeBackgroundColor ?: Color.parseColor("#E6242424"))
                cornerRadius = (style?.cornerRadiusDp ?: 10f) * density
            }
            contentDescription = "客服通知"
        }
        val margin = (12 * density).toInt()
        val params = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.TOP,
        ).apply { setMargins(margin, margin * 3, margin, 0) }
        val remove = Runnable { (banner.parent as? ViewGroup)?.removeView(banner) }
        banner.setOnClickListener {
            banner.removeCallbacks(remove)
            remove.run()
            onClick(message)
        }
        content.addView(banner, params)
        banner.postDelayed(remove, VISIBLE_MILLIS)
    }
}
