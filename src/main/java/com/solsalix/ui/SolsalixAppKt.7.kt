package com.solsalix.ui
