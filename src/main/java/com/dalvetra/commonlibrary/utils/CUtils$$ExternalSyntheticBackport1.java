package com.dalvetra.commonlibrary.utils;

public final /* synthetic */ class CUtils$$ExternalSyntheticBackport1 {
}
