package ch.dolphin.base.util;

public final class R {
    public static final class string {
        public static final int dolphin_base_util_device_type = 0x7f0800e6;
    }
}
