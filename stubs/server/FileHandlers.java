/*
 * Part of the server stand-in (see GroupsServer): the file calls.
 */
package server;

class FileHandlers {
	static void register(GroupsServer server) {
	}
}
