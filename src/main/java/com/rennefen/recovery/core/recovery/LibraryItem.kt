/*
 * Immutable record for one library entry that carries file metadata, the media kind and video
 * playback details.
 */
package com.rennefen.recovery.core.recovery

/**
 * dateEpochMillis defaults to modified, which matches the "Modified" default of dateSource.
 */
data class LibraryItem(val id:String,val name:String,val source:String,val format:String,val size:Long?,val modified:Long?,val width:Long?,val height:Long?,val preview:String,val selected:Boolean,val embedded:Boolean,val structure:String="Unrecognized",val kind:MediaType=MediaType.Photo,val durationMillis:Long?=null,val videoEvidence:String?=null,val codec:String?=null,val seekable:Boolean=true,val playback:String="NotAttempted",
    val dateEpochMillis:Long?=modified,val dateSource:String="Modified",val captureRaw:String?=null)
