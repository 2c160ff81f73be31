package com.galbelia.shared;

public final class R {
    private R() {}
}
