// Stand-in for the update SDK's description of a newer build (none is ever known here).
package com.umeng.update;

public class UpdateResponse {
}
