package com.zendelix.apps.vds_common_library;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int common_ic_tool_auto = 2131099708;
        public static final int common_ic_tool_auto1 = 2131099709;
        public static final int common_ic_tool_auto2 = 2131099710;
        public static final int common_ic_tool_auto3 = 2131099711;
        public static final int common_ic_tool_barrier = 2131099712;
        public static final int common_ic_tool_barrier1 = 2131099713;
        public static final int common_ic_tool_barrier2 = 2131099714;
        public static final int common_ic_tool_barrier3 = 2131099715;
        public static final int common_ic_tool_call = 2131099716;
        public static final int common_ic_tool_door = 2131099717;
        public static final int common_ic_tool_door1 = 2131099718;
        public static final int common_ic_tool_door2 = 2131099719;
        public static final int common_ic_tool_door3 = 2131099720;
        public static final int common_ic_tool_generic = 2131099721;
        public static final int common_ic_tool_generic1 = 2131099722;
        public static final int common_ic_tool_generic2 = 2131099723;
        public static final int common_ic_tool_generic3 = 2131099724;
        public static final int common_ic_tool_key = 2131099725;
        public static final int common_ic_tool_key1 = 2131099726;
        public static final int common_ic_tool_key2 = 2131099727;
        public static final int common_ic_tool_key3 = 2131099728;
        public static final int common_ic_tool_lift = 2131099729;
        public static final int common_ic_tool_lift1 = 2131099730;
        public static final int common_ic_tool_lift2 = 2131099731;
        public static final int common_ic_tool_lift3 = 2131099732;
        public static final int common_ic_tool_light = 2131099733;
        public static final int common_ic_tool_light1 = 2131099734;
        public static final int common_ic_tool_light2 = 2131099735;
        public static final int common_ic_tool_light3 = 2131099736;
        public static final int common_ic_tool_none = 2131099737;
        public static final int common_ic_tool_stairlight = 2131099738;
        public static final int common_ic_tool_stairlight1 = 2131099739;
        public static final int common_ic_tool_stairlight2 = 2131099740;
        public static final int common_ic_tool_stairlight3 = 2131099741;
        public static final int ic_launcher = 2131099775;

        private drawable() {}
    }

    public static final class id {
        public static final int appname = 2131165229;
        public static final int icon = 2131165302;

        private id() {}
    }

    public static final class layout {
        public static final int subapp_item = 2131296295;

        private layout() {}
    }

    public static final class string {
        public static final int app_name = 2131492870;
        public static final int func_barrier = 2131492951;
        public static final int func_barrier1 = 2131492952;
        public static final int func_barrier2 = 2131492953;
        public static final int func_barrier3 = 2131492954;
        public static final int func_call = 2131492955;
        public static final int func_door = 2131492956;
        public static final int func_door1 = 2131492957;
        public static final int func_door2 = 2131492958;
        public static final int func_door3 = 2131492959;
        public static final int func_gate = 2131492960;
        public static final int func_gate1 = 2131492961;
        public static final int func_gate2 = 2131492962;
        public static final int func_gate3 = 2131492963;
        public static final int func_generic = 2131492964;
        public static final int func_generic1 = 2131492965;
        public static final int func_generic2 = 2131492966;
        public static final int func_generic3 = 2131492967;
        public static final int func_lamp1 = 2131492968;
        public static final int func_lamp11 = 2131492969;
        public static final int func_lamp12 = 2131492970;
        public static final int func_lamp13 = 2131492971;
        public static final int func_lamp2 = 2131492972;
        public static final int func_lamp21 = 2131492973;
        public static final int func_lamp22 = 2131492974;
        public static final int func_lamp23 = 2131492975;
        public static final int func_lift = 2131492976;
        public static final int func_lift1 = 2131492977;
        public static final int func_lift2 = 2131492978;
        public static final int func_lift3 = 2131492979;
        public static final int func_lock = 2131492980;
        public static final int func_lock1 = 2131492981;
        public static final int func_lock2 = 2131492982;
        public static final int func_lock3 = 2131492983;
        public static final int func_none = 2131492984;

        private string() {}
    }

    public static final class style {
        public static final int AppBaseTheme = 2131558400;
        public static final int AppTheme = 2131558401;

        private style() {}
    }
}
