package com.melraria.doit

import android.app.admin.DeviceAdminReceiver

/** Device-admin receiver. */
class DoItAdminReceiver : DeviceAdminReceiver()
