/*
 * Builder fills an insertion-ordered map of params by filter type, and build() wraps that same
 * map, not a copy, so later builder calls still change a config already built.
 */
package com.dalnolin.mediakit.render.filter;

import com.dalnolin.mediakit.filter.FilterParams;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The edits of one media item, keyed by type. The map is live: callers may remove entries from it.
 */
public class GlFilterConfig {
    private final Map<GlFilterType, FilterParams> configs;

    private GlFilterConfig(Map<GlFilterType, FilterParams> configs) {
        this.configs = configs;
    }

    public Map<GlFilterType, FilterParams> getConfigs() {
        return configs;
    }

    public static class Builder {
        private final Map<GlFilterType, FilterParams> configs = new LinkedHashMap<>();

        public Builder() {
        }

        public Builder(Map<GlFilterType, FilterParams> configs) {
            // Copies the entries, so the given map and the builder's map stay separate.
            this.configs.putAll(configs);
        }

        public Builder setCompress(int width, int height, int bitrate) {
            // Replaces any earlier compress entry, which keeps its first place in the order.
            configs.put(GlFilterType.EDITOR_COMPRESS, new FilterParams.CompressConfig(width, height, bitrate));
            return this;
        }

        public GlFilterConfig build() {
            return new GlFilterConfig(configs);
        }
    }
}
