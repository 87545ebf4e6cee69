// Stand-in for the Kingdee Cosmic platform class of this name (a plain replacement written from msplan's callers).
package kd.bos.servicehelper.user;

/** The user service a filter builder asks for the current user (the stand-in's one user). */
public class UserService {
}
