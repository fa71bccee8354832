package com.rennefen.recovery.core.product

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Directory access for builds without a directory picker: the engine is reported as unavailable. */
object UnavailableDirectoryAccessService : DirectoryAccessService {
    override val state: StateFlow<DirectoryAccessState> = MutableStateFlow(DirectoryAccessState.EngineUnavailable)

    override suspend fun chooseDirectory() = Unit
}
