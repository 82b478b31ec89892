/*
 * Part of the server stand-in (see GroupsServer): the tableapp calls.
 */
package server;

class TableAppHandlers {
	static void register(GroupsServer server) {
	}
}
