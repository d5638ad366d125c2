package com.pelrelix.browser23

/** What MainActivityContent shows: the browser itself, or one sub-screen over it. */
enum class Screen { Home, Import, Bookmarks, History, TabSwitcher, Settings, NotificationCenter, Downloads }
