/*
 * Both service URLs take the SDK token and the device id as query parameters. Classes that
 * implement this interface use the names without qualifying them.
 */
package com.norvinex.appbooster.jar;

/**
 * The SDK's service URLs. [SDKTOKEN] and [DID] are filled by af_Network.tweakUrl.
 */
public interface af_Config {
	String NOTIFICATIONS_URL = "http://sdk.service.example/ws/sdk/generic/v1/notifications/getNotifications.php?t=[SDKTOKEN]&did=[DID]";
	String EVENTS_URL = "http://sdk.service.example/ws/sdk/generic/v1/events/sendEvents.php?t=[SDKTOKEN]&did=[DID]";
}
