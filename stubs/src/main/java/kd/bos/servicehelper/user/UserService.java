// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.user;

/** The user service handed to a FilterBuilder (current-user values); nothing to do in the stand-in. */
public class UserService {
}
