/*
 * Holds the three values that FirmwareLoaderX reads back, and never changes them after build. A
 * caller sets them on the nested Builder, whose setters return the builder for chaining. build
 * then copies them into a new instance.
 */
package com.realsil.sdk.dfu.image;

import android.content.Context;

import com.realsil.sdk.dfu.model.DfuConfig;

/**
 * What {@link FirmwareLoaderX} loads: the firmware file and images named by the bin parameters,
 * and the IC type the images must be built for when the IC check is on. The file is read by its
 * path, and the format holds no section sizes, so the context and the section size check given
 * to the builder change nothing.
 */
public class LoadParams {
    private final int preferredIcType;
    private final DfuConfig.BinParameters binParameters;
    private final boolean icCheckEnabled;

    private LoadParams(Builder builder) {
        this.preferredIcType = builder.preferredIcType;
        this.binParameters = builder.binParameters;
        this.icCheckEnabled = builder.icCheckEnabled;
    }

    public int getPreferredIcType() {
        return preferredIcType;
    }

    public DfuConfig.BinParameters getBinParameters() {
        return binParameters;
    }

    public boolean isIcCheckEnabled() {
        return icCheckEnabled;
    }

    public static class Builder {
        private int preferredIcType;
        private DfuConfig.BinParameters binParameters;
        /**
         * The IC check is on unless the builder turns it off. preferredIcType defaults to 0, so a
         * builder that never sets it checks for IC type 0.
         */
        private boolean icCheckEnabled = true;

        public Builder setPreferredIcType(int preferredIcType) {
            this.preferredIcType = preferredIcType;
            return this;
        }

        public Builder binParameters(DfuConfig.BinParameters binParameters) {
            this.binParameters = binParameters;
            return this;
        }

        /**
         * Returns the builder unchanged; the context is not stored anywhere.
         */
        public Builder with(Context context) {
            return this;
        }

        public Builder setIcCheckEnabled(boolean icCheckEnabled) {
            this.icCheckEnabled = icCheckEnabled;
            return this;
        }

        /**
         * The flag is dropped and the builder is returned unchanged.
         */
        public Builder setSectionSizeCheckEnabled(boolean sectionSizeCheckEnabled) {
            return this;
        }

        /**
         * Copies the builder's values with no validation. If binParameters is never set, it stays
         * null, and FirmwareLoaderX then throws NullPointerException when it reads the file path.
         */
        public LoadParams build() {
            return new LoadParams(this);
        }
    }
}
