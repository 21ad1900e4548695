package com.solsalix.ui.screens
