/*
 * Public app details: filing number, per-LegalType legal document URLs (none by default), privacy
 * email, plus a filing lookup URL constant.
 */
package com.rennefen.recovery.core.support

public data class AppPublicInformation(
    val icpFilingNumber: String = "苏ICP备2026069851号-5A",
    val legalDocumentUrls: Map<LegalType, String> = emptyMap(),
    val privacyContactEmail: String = "privacy@support.example",
) {
    public companion object {
        public const val ICP_QUERY_URL: String = "https://beian.miit.gov.cn/"
    }
}
