-- The database qr_app, as BaseDatos reads and writes it. It loads twice without harm: mariadb < qr_app.sql
CREATE DATABASE IF NOT EXISTS qr_app;
USE qr_app;

CREATE TABLE IF NOT EXISTS ciudadelas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ciudadelas VARCHAR(100) NOT NULL
);

-- one cedula may be registered in several ciudadelas
CREATE TABLE IF NOT EXISTS info_residentes (
    id VARCHAR(20) NOT NULL,
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    genero CHAR(1),
    correo VARCHAR(100),
    telefono VARCHAR(20),
    fecha_nacimiento DATE,
    status CHAR(1),
    invitacion CHAR(1),
    contrasena CHAR(60),
    id_ciudadela INT NOT NULL,
    fecha_registro DATETIME,
    PRIMARY KEY (id, id_ciudadela)
);

CREATE TABLE IF NOT EXISTS info_visitantes (
    id VARCHAR(20) PRIMARY KEY,
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    contrasena CHAR(60),
    status CHAR(1) NOT NULL DEFAULT 'A'
);

-- invitations of guests who have no account
CREATE TABLE IF NOT EXISTS info_invitaciones_norm (
    id_residente VARCHAR(20) NOT NULL,
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    correo VARCHAR(100),
    fecha DATETIME,
    id_ciudadela INT NOT NULL
);

-- invitations of registered visitors; status 'A' is active
CREATE TABLE IF NOT EXISTS info_invitaciones (
    id_residente VARCHAR(20) NOT NULL,
    id_visitante VARCHAR(20) NOT NULL,
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    correo VARCHAR(100),
    fecha_solicitud DATETIME,
    fecha_inicio DATETIME NOT NULL,
    fecha_hasta DATETIME NOT NULL,
    id_ciudadela INT NOT NULL,
    status CHAR(1) NOT NULL DEFAULT 'A'
);
