/*
 * Part of the server stand-in (see GroupsServer): the home calls.
 */
package server;

class HomeHandlers {
	static void register(GroupsServer server) {
	}
}
