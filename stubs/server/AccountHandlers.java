/*
 * Part of the server stand-in (see GroupsServer): the account calls.
 */
package server;

class AccountHandlers {
	static void register(GroupsServer server) {
	}
}
