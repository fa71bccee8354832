package com.rennefen.recovery.wxapi

class WXPayEntryActivity : WXEntryActivity()
