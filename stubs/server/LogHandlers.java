/*
 * Part of the server stand-in (see GroupsServer): the log calls.
 */
package server;

class LogHandlers {
	static void register(GroupsServer server) {
	}
}
