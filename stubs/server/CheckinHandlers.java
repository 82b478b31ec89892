/*
 * Part of the server stand-in (see GroupsServer): the checkin calls.
 */
package server;

class CheckinHandlers {
	static void register(GroupsServer server) {
	}
}
