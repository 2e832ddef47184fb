/*
 * Holds the full URL strings the app calls, each built at compile time by joining a base root with
 * an endpoint path. Most endpoints hang off BASE. send_command uses BASE_MAIN and forgot_password
 * uses SERVER, so changing BASE does not move those two. Callers read the constants through the
 * companion object, as the messaging service does with ApiEndPoint.update_token_fcm.
 */
package net.milafen.api

class ApiEndPoint {
    companion object {
        /**
         * BASE and BASE_MAIN are private, so callers reach them only through the endpoint
         * constants below. Neither ends in a slash, which is why every endpoint path starts with
         * one.
         */
        private const val BASE = "https://api-mobile.fleet.example/api"
        private const val BASE_MAIN = "https://fleet.example/api"

        /**
         * SERVER and SERVER_ND are public roots that end in a slash. forgot_password therefore
         * joins SERVER directly to its path without adding another slash.
         */
        const val SERVER = "https://fleet.example/"
        const val SERVER_ND = "https://api-mobile.fleet.example/"

        /**
         * Each value is a const template made only of other consts, which Kotlin allows because
         * the whole string is known at compile time; e.g. register expands to BASE followed by
         * "/register".
         */
        const val register = "$BASE/register"
        const val add_device = "$BASE/add_device"
        const val edit_device = "$BASE/edit_device"
        const val login_as = "$BASE/loginas_mobile"
        const val login = "$BASE/login"
        const val create_alert = "$BASE/add_alert"
        const val edit_alert = "$BASE/edit_alert_mobile"
        const val get_user_data = "$BASE/get_user_data"
        const val get_statistic = "$BASE/get_statistic"
        const val get_user_geofence = "$BASE/get_geofences"
        const val get_user_list = "$BASE/admin/clients"
        const val get_all_devices = "$BASE/get_all_devices"
        const val get_devices = "$BASE/get_devices"
        const val get_all_accessible_devices = "$BASE/get_all_accessible_devices"
        const val get_all_accessible_devices_new = "$BASE/get_all_accessible_devices_new"
        const val get_protocol = "$BASE/get_device_protocol"
        const val get_user_group = "$BASE/get_user_group"
        const val get_map_icon_id = "$BASE/get_map_icon_by_id"
        const val get_icon = "$BASE/get_device_icon"
        const val get_user_gprs_templates = "$BASE/get_user_gprs_templates"
        const val input_client = "$BASE/admin/client"
        const val share_device = "$BASE/sharing"
        const val get_events = "$BASE/get_events"
        const val add_device_to_group = "$BASE/add_device_to_group"
        const val crud_group = "$BASE/crud_group"
        const val get_history = "$BASE/get_history"
        const val get_user_alert = "$BASE/get_alerts"
        const val del_alert = "$BASE/destroy_alert"
        const val get_device_by_id = "$BASE/get_device_by_id"
        const val get_device_accessible_by_id = "$BASE/get_device_accessible_by_id"
        const val save_command = "$BASE/add_user_gprs_template"

        const val get_user_data_by_id = "$BASE/get_user_data_by_id"
        const val update_user_data = "$BASE/update_user_data"
        const val change_password = "$BASE/change_password"
        const val forgot_password = "${SERVER}password_reminder"
        const val get_poi = "$BASE/get_user_map_icons"
        const val timezones = "$BASE/timezones"
        const val update_timezone = "$BASE/update_timezone"
        const val update_user_data_by_id = "$BASE/update_user_data_by_id"
        /**
         * send_command is the only endpoint built on BASE_MAIN rather than BASE, so it goes to a
         * different host from the rest.
         */
        const val send_command = "$BASE_MAIN/send_gprs_command"
        const val delete_fcm_token = "$BASE/delete_fcm_token"
        const val update_token_fcm = "$BASE/fcm_token"
        const val add_sensor = "$BASE/add_sensor"
        const val update_sensor = "$BASE/update_sensor"
        const val update_icon = "$BASE/update_device_icon"
    }
}
