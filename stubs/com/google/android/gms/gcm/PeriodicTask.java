// Stand-in for Google Play services GCM com.google.android.gms.gcm.PeriodicTask: a task due once every period.
package com.google.android.gms.gcm;

public class PeriodicTask extends Task {
    final long periodSeconds;

    PeriodicTask(Builder builder) {
        super(builder.tag, builder.serviceName, builder.updateCurrent);
        this.periodSeconds = builder.period;
    }

    public static class Builder {
        private String tag;
        private String serviceName;
        private boolean updateCurrent;
        private long period = -1;

        public Builder setService(Class<? extends GcmTaskService> service) {
            serviceName = service.getName();
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long periodInSeconds) {
            period = periodInSeconds;
            return this;
        }

        /** The network need is kept by Play services; the stand-in runs tasks whatever the network. */
        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            this.updateCurrent = updateCurrent;
            return this;
        }

        /** The stand-in keeps no schedule across restarts. */
        public Builder setPersisted(boolean isPersisted) {
            return this;
        }

        public PeriodicTask build() {
            if (tag == null || serviceName == null || period <= 0) {
                throw new IllegalArgumentException("PeriodicTask needs a tag, a service and a period > 0");
            }
            return new PeriodicTask(this);
        }
    }
}
