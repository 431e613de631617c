package com.belrarel.app

/** Initial no-op value for the repaint reference. */
internal val StaffListRepaintNoop = { }
