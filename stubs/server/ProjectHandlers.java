/*
 * Part of the server stand-in (see GroupsServer): the project calls.
 */
package server;

class ProjectHandlers {
	static void register(GroupsServer server) {
	}
}
