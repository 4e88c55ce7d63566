package com.evvebex.widgets;

public final class R {

    private R() {

    }

    public static final class attr {

        private attr() {

        }

        public static final int scc_angle_start = 0x7f030198;
        public static final int scc_angle_sweep = 0x7f030199;
        public static final int scc_animate_alpha = 0x7f03019a;
        public static final int scc_animate_translation = 0x7f03019b;
        public static final int scc_bottom = 0x7f03019c;
        public static final int scc_duration = 0x7f03019d;
        public static final int scc_fill_area = 0x7f03019e;
        public static final int scc_fill_mode = 0x7f03019f;
        public static final int scc_halo_size = 0x7f0301a0;
        public static final int scc_handle_size = 0x7f0301a1;
        public static final int scc_hide_onclose = 0x7f0301a2;
        public static final int scc_layout = 0x7f0301a3;
        public static final int scc_left = 0x7f0301a4;
        public static final int scc_max_height = 0x7f0301a5;
        public static final int scc_max_width = 0x7f0301a6;
        public static final int scc_notches = 0x7f0301a7;
        public static final int scc_notches_color = 0x7f0301a8;
        public static final int scc_notches_colors = 0x7f0301a9;
        public static final int scc_notches_colors_mode = 0x7f0301aa;
        public static final int scc_notches_length = 0x7f0301ab;
        public static final int scc_notches_position = 0x7f0301ac;
        public static final int scc_notches_size = 0x7f0301ad;
        public static final int scc_offset = 0x7f0301ae;
        public static final int scc_orientation = 0x7f0301af;
        public static final int scc_path_touchable = 0x7f0301b0;
        public static final int scc_pointer_color = 0x7f0301b1;
        public static final int scc_pointer_colors = 0x7f0301b2;
        public static final int scc_pointer_colors_mode = 0x7f0301b3;
        public static final int scc_pointer_radius = 0x7f0301b4;
        public static final int scc_pointer_select_mode = 0x7f0301b5;
        public static final int scc_progress_color = 0x7f0301b6;
        public static final int scc_progress_colors = 0x7f0301b7;
        public static final int scc_progress_colors_mode = 0x7f0301b8;
        public static final int scc_progress_size = 0x7f0301b9;
        public static final int scc_right = 0x7f0301ba;
        public static final int scc_rounded_line = 0x7f0301bb;
        public static final int scc_snap_to_notches = 0x7f0301bc;
        public static final int scc_start_open = 0x7f0301bd;
        public static final int scc_stroke_color = 0x7f0301be;
        public static final int scc_stroke_colors = 0x7f0301bf;
        public static final int scc_stroke_colors_mode = 0x7f0301c0;
        public static final int scc_stroke_size = 0x7f0301c1;
        public static final int scc_text_align = 0x7f0301c2;
        public static final int scc_text_color = 0x7f0301c3;
        public static final int scc_text_colors = 0x7f0301c4;
        public static final int scc_text_colors_mode = 0x7f0301c5;
        public static final int scc_text_position = 0x7f0301c6;
        public static final int scc_text_size = 0x7f0301c7;
        public static final int scc_text_tokens = 0x7f0301c8;
        public static final int scc_text_unbend = 0x7f0301c9;
        public static final int scc_toggle_ontouch = 0x7f0301ca;
        public static final int scc_top = 0x7f0301cb;
        public static final int scc_value = 0x7f0301cc;
    }

    public static final class id {

        private id() {

        }

        public static final int both = 0x7f08008b;
        public static final int center = 0x7f0800a4;
        public static final int custom = 0x7f0800d3;
        public static final int draw = 0x7f080115;
        public static final int gradient = 0x7f080159;
        public static final int horizontal = 0x7f08015d;
        public static final int inside = 0x7f080179;
        public static final int left = 0x7f080189;
        public static final int middle = 0x7f0801a9;
        public static final int nearest = 0x7f0801c2;
        public static final int none = 0x7f0801c6;
        public static final int outside = 0x7f0801d9;
        public static final int over = 0x7f0801da;
        public static final int right = 0x7f08020f;
        public static final int solid = 0x7f080263;
        public static final int stretch = 0x7f08026f;
        public static final int vertical = 0x7f0802b9;
    }

    public static final class styleable {
        private styleable() {

        }

        public static final int EvveBex_scc_angle_start = 0;
        public static final int EvveBex_scc_angle_sweep = 1;
        public static final int EvveBex_scc_animate_alpha = 2;
        public static final int EvveBex_scc_animate_translation = 3;
        public static final int EvveBex_scc_bottom = 4;
        public static final int EvveBex_scc_duration = 5;
        public static final int EvveBex_scc_fill_area = 6;
        public static final int EvveBex_scc_fill_mode = 7;
        public static final int EvveBex_scc_halo_size = 8;
        public static final int EvveBex_scc_handle_size = 9;
        public static final int EvveBex_scc_hide_onclose = 10;
        public static final int EvveBex_scc_layout = 11;
        public static final int EvveBex_scc_left = 12;
        public static final int EvveBex_scc_max_height = 13;
        public static final int EvveBex_scc_max_width = 14;
        public static final int EvveBex_scc_notches = 15;
        public static final int EvveBex_scc_notches_color = 16;
        public static final int EvveBex_scc_notches_colors = 17;
        public static final int EvveBex_scc_notches_colors_mode = 18;
        public static final int EvveBex_scc_notches_length = 19;
        public static final int EvveBex_scc_notches_position = 20;
        public static final int EvveBex_scc_notches_size = 21;
        public static final int EvveBex_scc_offset = 22;
        public static final int EvveBex_scc_orientation = 23;
        public static final int EvveBex_scc_path_touchable = 24;
        public static final int EvveBex_scc_pointer_color = 25;
        public static final int EvveBex_scc_pointer_colors = 26;
        public static final int EvveBex_scc_pointer_colors_mode = 27;
        public static final int EvveBex_scc_pointer_radius = 28;
        public static final int EvveBex_scc_pointer_select_mode = 29;
        public static final int EvveBex_scc_progress_color = 30;
        public static final int EvveBex_scc_progress_colors = 31;
        public static final int EvveBex_scc_progress_colors_mode = 32;
        public static final int EvveBex_scc_progress_size = 33;
        public static final int EvveBex_scc_right = 34;
        public static final int EvveBex_scc_rounded_line = 35;
        public static final int EvveBex_scc_snap_to_notches = 36;
        public static final int EvveBex_scc_start_open = 37;
        public static final int EvveBex_scc_stroke_color = 38;
        public static final int EvveBex_scc_stroke_colors = 39;
        public static final int EvveBex_scc_stroke_colors_mode = 40;
        public static final int EvveBex_scc_stroke_size = 41;
        public static final int EvveBex_scc_text_align = 42;
        public static final int EvveBex_scc_text_color = 43;
        public static final int EvveBex_scc_text_colors = 44;
        public static final int EvveBex_scc_text_colors_mode = 45;
        public static final int EvveBex_scc_text_position = 46;
        public static final int EvveBex_scc_text_size = 47;
        public static final int EvveBex_scc_text_tokens = 48;
        public static final int EvveBex_scc_text_unbend = 49;
        public static final int EvveBex_scc_toggle_ontouch = 50;
        public static final int EvveBex_scc_top = 51;
        public static final int EvveBex_scc_value = 52;
        public static final int[] EvveBex = new int[] {
                R.attr.scc_angle_start,
                R.attr.scc_angle_sweep,
                R.attr.scc_animate_alpha,
                R.attr.scc_animate_translation,
            R.attr.scc_bottom,
            R.attr.scc_duration,
            R.attr.scc_fill_area,
            R.attr.scc_fill_mode,
            R.attr.scc_halo_size,
            R.attr.scc_handle_size,
            R.attr.scc_hide_onclose,
            R.attr.scc_layout,
            R.attr.scc_left,
            R.attr.scc_max_height,
            R.attr.scc_max_width,
            R.attr.scc_notches,
            R.attr.scc_notches_color,
            R.attr.scc_notches_colors,
            R.attr.scc_notches_colors_mode,
            R.attr.scc_notches_length,
            R.attr.scc_notches_position,
            R.attr.scc_notches_size,
            R.attr.scc_offset,
            R.attr.scc_orientation,
            R.attr.scc_path_touchable,
            R.attr.scc_pointer_color,
            R.attr.scc_pointer_colors,
            R.attr.scc_pointer_colors_mode,
            R.attr.scc_pointer_radius,
            R.attr.scc_pointer_select_mode,
            R.attr.scc_progress_color,
            R.attr.scc_progress_colors,
            R.attr.scc_progress_colors_mode,
            R.attr.scc_progress_size,
            R.attr.scc_right,
            R.attr.scc_rounded_line,
            R.attr.scc_snap_to_notches,
            R.attr.scc_start_open,
            R.attr.scc_stroke_color,
            R.attr.scc_stroke_colors,
            R.attr.scc_stroke_colors_mode,
            R.attr.scc_stroke_size,
            R.attr.scc_text_align,
            R.attr.scc_text_color,
            R.attr.scc_text_colors,
            R.attr.scc_text_colors_mode,
            R.attr.scc_text_position,
            R.attr.scc_text_size,
            R.attr.scc_text_tokens,
            R.attr.scc_text_unbend,
            R.attr.scc_toggle_ontouch,
                R.attr.scc_top,
                R.attr.scc_value
            };
    }
}
