/*
 * Part of the server stand-in (see GroupsServer): the colleague calls.
 */
package server;

class ColleagueHandlers {
	static void register(GroupsServer server) {
	}
}
