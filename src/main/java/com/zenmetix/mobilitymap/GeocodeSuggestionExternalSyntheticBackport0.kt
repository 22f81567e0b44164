package com.zenmetix.mobilitymap
