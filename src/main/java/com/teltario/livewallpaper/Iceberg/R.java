package com.teltario.livewallpaper.Iceberg;

public final class R {
    public static final class array {
        public static final int camera_type_entry=0x7f080000;
        public static final int camera_type_value=0x7f080001;
    }
    public static final class attr {
    }
    public static final class dimen {
        public static final int status_bar_height=0x7f070000;
    }
    public static final class drawable {
        public static final int bubble=0x7f020000;
        public static final int cloud_1=0x7f020001;
        public static final int cloud_2=0x7f020002;
        public static final int cloud_3=0x7f020003;
        public static final int cloud_4=0x7f020004;
        public static final int cloud_5=0x7f020005;
        public static final int cloud_6=0x7f020006;
        public static final int cloud_7=0x7f020007;
        public static final int fog=0x7f020008;
        public static final int icon=0x7f020009;
        public static final int island_1=0x7f02000a;
        public static final int island_2=0x7f02000b;
        public static final int island_3=0x7f02000c;
        public static final int island_4=0x7f02000d;
        public static final int island_5=0x7f02000e;
        public static final int sky=0x7f02000f;
        public static final int water=0x7f020010;
        public static final int water_reflection_bottom=0x7f020011;
        public static final int water_surface_black=0x7f020012;
        public static final int water_surface_white=0x7f020013;
        public static final int whale=0x7f020014;
    }
    public static final class id {
        public static final int version=0x7f090000;
    }
    public static final class integer {
        public static final int bitmap_sample_size=0x7f060000;
    }
    public static final class layout {
        public static final int about=0x7f030000;
        public static final int main=0x7f030001;
    }
    public static final class string {
        public static final int about=0x7f050004;
        public static final int app_name=0x7f050005;
        public static final int app_name2=0x7f050006;
        public static final int camera_type_title=0x7f05000b;
        public static final int copy_right=0x7f050009;
        public static final int description=0x7f050000;
        public static final int enable_rotation=0x7f050002;
        public static final int enable_rotation_description=0x7f050003;
        public static final int legal_content=0x7f050008;
        public static final int legal_information=0x7f050007;
        public static final int mywater_setting=0x7f050001;
        public static final int version=0x7f05000a;
    }
    public static final class xml {
        public static final int glwallpaper=0x7f040000;
        public static final int iceberg_settings=0x7f040001;
    }
}
