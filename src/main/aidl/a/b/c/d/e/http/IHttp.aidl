package a.b.c.d.e.http;

import a.b.c.d.e.http.BXRequest;
import a.b.c.d.e.http.HttpCallBack;

interface IHttp {
    void callHttp(in BXRequest req, HttpCallBack callBack);
}
