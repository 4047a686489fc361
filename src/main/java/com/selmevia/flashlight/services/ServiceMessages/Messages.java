/*
 * Event types exchanged over the bus with the flashlight service: requests to set, toggle or query
 * the torch, and replies to the set and query requests. Each is a plain holder, and Otto routes it
 * to handlers by its class.
 */
package com.selmevia.flashlight.services.ServiceMessages;

public final class Messages {

    public static class ChangeFlashLightStateRequest {
        boolean bOn;

        public ChangeFlashLightStateRequest(boolean bOn) {
            this.bOn = bOn;
        }

        public boolean isbOn() {
            return bOn;
        }

        public void setbOn(boolean bOn) {
            this.bOn = bOn;
        }
    }

    public static class ChangeFlashLightStateResponse {
    }

    public static class GetFlashLightRequest {
    }

    public static class GetFlashLightResponse {
        /**
         * The service fills this from whether its camera is open, not from the requested state.
         */
        boolean isOn;
        boolean haveError;
        String lastError;

        public GetFlashLightResponse(boolean isOn, boolean haveError, String lastError) {
            this.isOn = isOn;
            this.haveError = haveError;
            this.lastError = lastError;
        }

        public boolean isOn() {
            return isOn;
        }

        public boolean isHaveError() {
            return haveError;
        }

        public String getLastError() {
            return lastError;
        }
    }

    public static class ToggleFlashLightState {
    }
}
