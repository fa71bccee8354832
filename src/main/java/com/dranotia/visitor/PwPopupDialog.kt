package com.dranotia.visitor

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** The engagement popup: optional poster image, title and one action button. */
internal object PwPopupDialog {
    fun show(
        activity: Activity,
        baseUrl: String,
        message: PwVisitorMessage,
        engagementStyle: PwEngagementStyle?,
        onShown: () -> Unit,
        onDismiss: () -> Unit,
        onAction: (PwVisitorMessage) -> Unit,
    ): Dialog {
        val payload = message.payload
        val density = activity.resources.displayMetrics.density
        val padding = (20 * density).toInt()
        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val root = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
            background = GradientDrawable().apply {
                setColor(engagementStyle?.popupBackgroundColor ?: parseColor(payload?.background) ?: Color.WHITE)
                cornerRadius = (engagementStyle?.cornerRadiusDp ?: 14f) * density
            }
        }
        payload?.imageUrl?.takeIf { it.isNotBlank() }?.let { image ->
            val poster = ImageView(activity).apply {
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "活动海报"
            }
            root.addView(poster, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            PwImageLoader.load(baseUrl, image, poster)
        }
        val title = payload?.title?.takeIf { it.isNotBlank() } ?: message.content
        if (title.isNotBlank()) {
            root.addView(TextView(activity).apply {
                text = title
                setTextColor(engagementStyle?.popupTitleColor ?: Color.parseColor("#191919"))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                gravity = Gravity.CENTER
                setPadding(0, padding / 2, 0, padding / 2)
            })
        }
        root.addView(Button(activity).apply {
            text = payload?.buttonText?.takeIf { it.isNotBlank() } ?: "查看活动"
            setTextColor(engagementStyle?.buttonTextColor ?: Color.WHITE)
            background = GradientDrawable().apply {
                setColor(engagementStyle?.buttonColor ?: Color.parseColor("#07C160"))
                cornerRadius = 8 * density
            }
            setOnClickListener {
                dialog.dismiss()
                onAction(message)
            }
        })
        dialog.setContentView(root)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog.setCanceledOnTouchOutside(true)
        dialog.setOnShowListener { onShown() }
        dialog.setOnDismissListener { onDismiss() }
        dialog.show()
        return dialog
    }

    private fun parseColor(value: String?): Int? =
        value?.takeIf { it.startsWith("#") }?.let { runCatching { Color.parseColor(it) }.getOrNull() }
}
