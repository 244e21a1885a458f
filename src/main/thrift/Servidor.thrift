// The service that the front end calls: Microservicio implements it, Comunicacion serves it on port 9090.
namespace java Thrift

service Servidor {
    string registro(1: string dato1),
    string login(1: string usuario, 2: string password)
}
