package com.belvetro.dev
