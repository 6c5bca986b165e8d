package com.kk.pda.print
