package com.rennefen.recovery.core.support

import com.rennefen.recovery.core.network.isValidWebUrl

public class ConfiguredLegalContentProvider(
    private val information: AppPublicInformation,
) : LegalContentProvider {
    /**
     * Always Configured. The document's url is replaced by the configured url, or null if
     * none is set or isValidWebUrl rejects it.
     */
    override fun content(type: LegalType): ContentState<LegalContent> =
        ContentState.Configured(
            RecoveryLegalDocuments.document(type).copy(
                url = information.legalDocumentUrls[type]?.takeIf(::isValidWebUrl),
            ),
        )
}
