package net.cyvovia.wbqbfm;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int wheel_bg=0x7f020001;
        public static final int wheel_val=0x7f020002;
    }
    public static final class id {
        public static final int cancelButton=0x7f040005;
        public static final int clearButton=0x7f040003;
        public static final int composeText=0x7f040004;
        public static final int composelinear=0x7f040000;
        public static final int sendButton=0x7f040002;
        public static final int sendclearlinear=0x7f040001;
        public static final int statusbar_boldtext=0x7f040007;
        public static final int statusbar_image=0x7f040006;
        public static final int statusbar_lighttext=0x7f040008;
        public static final int statusbar_statustext=0x7f040009;
    }
    public static final class layout {
        public static final int compose=0x7f030000;
        public static final int main=0x7f030001;
        public static final int statusbar=0x7f030002;
    }
}
