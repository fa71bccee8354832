/*
 * Converts calendar-day strings to and from millisecond timestamps in a given time zone, and turns
 * EXIF capture times plus their offset into UTC milliseconds. Every parse uses a strict formatter
 * built fresh for that call and must consume the whole input, so trailing text or impossible
 * fields make the parse fail.
 */
package com.rennefen.recovery.recovery

import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** 自然日字符串与毫秒时间戳互换，并把 EXIF 拍摄时间按偏移换算成 UTC 毫秒。 */
internal object MediaDates {
  private val dayPattern =
    Regex("""(?:19[7-9][0-9]|20[0-9]{2}|2100)-[0-9]{2}-[0-9]{2}""")
  private val offsetPattern = Regex("""[+-](?:0[0-9]|1[0-4]):[0-5][0-9]""")
  /**
   * Formats the instant as its calendar day in the zone, which defaults to the device zone, so the
   * same epoch can give different days in different zones.
   */
  fun day(epoch: Long, zone: TimeZone = TimeZone.getDefault()): String =
    formatter("yyyy-MM-dd", zone).format(Date(epoch))

  /**
   * Returns the first millisecond of the day, or with end set the last one. It adds one calendar
   * day and subtracts 1 ms, so a 23- or 25-hour day still ends just before the next midnight.
   */
  fun bound(raw: String, end: Boolean = false, zone: TimeZone = TimeZone.getDefault()): Long {
    // Throws IllegalArgumentException for anything outside the pattern, such as a 1969 year; the
    // pattern accepts month 13, which the strict parse then rejects.
    require(raw.matches(dayPattern))
    val position = ParsePosition(0)
    val value = formatter("yyyy-MM-dd", zone).parse(raw, position)
    require(value != null && position.index == raw.length)
    val calendar = Calendar.getInstance(zone, Locale.ROOT).apply { time = value }
    return if (end) {
      calendar.add(Calendar.DATE, 1)
      calendar.timeInMillis - 1L
    } else {
      value.time
    }
  }

  /** EXIF 拍摄时间按偏移转成 UTC 毫秒；偏移缺失、格式错误或结果越界时返回 null。 */
  fun capture(raw: String, offset: String?): Long? {
    if (offset == null || !offset.matches(offsetPattern)) return null
    val parts = offset.substring(1).split(':').map(String::toInt)
    // Allows at most +14:00 or -14:00, so an offset such as +14:30 is rejected.
    if (parts[0] == 14 && parts[1] != 0) return null
    val position = ParsePosition(0)
    // Reads the wall-clock time as if it were UTC so that only the offset shift remains to apply.
    val utc = formatter("yyyy:MM:dd HH:mm:ss", TimeZone.getTimeZone("UTC"))
      .parse(raw, position)
      ?: return null
    if (position.index != raw.length) return null
    // For "+08:00" this gives 480, and 12:00 local becomes 04:00 UTC; for "-05:30" it gives -330,
    // which is added back.
    val minutes = (parts[0] * 60 + parts[1]) * if (offset[0] == '-') -1 else 1
    // 结果超出允许的时间范围时视为无效。
    return (utc.time - minutes * 60_000L).takeIf { it in 0..4_133_980_800_000L }
  }

  /**
   * Builds a new formatter on each call because SimpleDateFormat is not thread-safe. Turning off
   * leniency makes values like day 32 fail instead of rolling over.
   */
  private fun formatter(pattern: String, zone: TimeZone) =
    SimpleDateFormat(pattern, Locale.ROOT).apply {
      timeZone = zone
      isLenient = false
    }
}
