package com.evbetra.m4kiosk.helpers

fun getIoc(): Ioc = ioc
