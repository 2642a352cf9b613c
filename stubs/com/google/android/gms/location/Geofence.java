// Stand-in for Google Play services location's Geofence (the Play services host is not here).
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;
    long NEVER_EXPIRE = -1L;

    String getRequestId();

    double getLatitude();

    double getLongitude();

    float getRadius();

    int getTransitionTypes();

    final class Builder {
        private String mRequestId;
        private double mLatitude;
        private double mLongitude;
        private float mRadius;
        private int mTransitionTypes;

        public Builder setRequestId(String requestId) {
            mRequestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            mLatitude = latitude;
            mLongitude = longitude;
            mRadius = radius;
            return this;
        }

        // Geofences here never expire, so the duration is not kept
        public Builder setExpirationDuration(long durationMillis) {
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            mTransitionTypes = transitionTypes;
            return this;
        }

        /**
         * Unset fields stay null or zero here; Play services' build throws
         * IllegalArgumentException when the request id, region, transition types or expiration is
         * missing.
         */
        public Geofence build() {
            final String requestId = mRequestId;
            final double latitude = mLatitude;
            final double longitude = mLongitude;
            final float radius = mRadius;
            final int transitionTypes = mTransitionTypes;
            return new Geofence() {
                public String getRequestId() { return requestId; }

                public double getLatitude() { return latitude; }

                public double getLongitude() { return longitude; }

                public float getRadius() { return radius; }

                public int getTransitionTypes() { return transitionTypes; }
            };
        }
    }
}
