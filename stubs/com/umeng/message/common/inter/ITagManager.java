// Stand-in for the Umeng push SDK: the outcome of a tag call, a message or the errors.
package com.umeng.message.common.inter;

public interface ITagManager {
    class Result {
        public String msg;
        public String errors;
    }
}
